/*
 * Dagger binding that both builds Article instances and injects their fields. attach resolves
 * bindings for the three injected types and for ContentElement's member injection. get creates an
 * Article with its no-argument constructor and passes it to injectMembers, which fills this
 * class's fields and then the superclass's. attach must run before get or injectMembers, because
 * the binding fields stay null until then.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.quaroria.jones.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Article$$InjectAdapter extends Binding<Article> implements MembersInjector<Article>, Provider<Article> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<SignalFactory> _signalFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<ContentElement> supertype;

  public Article$$InjectAdapter() {
    // The two keys name the Article provider and its members-only binding; false marks the binding
    // as not a singleton, and get builds a new object on each call.
    super("com.quaroria.jones.model.Article", "members/com.quaroria.jones.model.Article", false, Article.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.quaroria.jones.utils.EntityDeliveryServiceParser", Article.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", Article.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.quaroria.jones.utils.FileUtils", Article.class, getClass().getClassLoader());
    // The members/ key requests only field injection for ContentElement, not a way to construct
    // one.
    supertype = (Binding<ContentElement>) linker.requestBinding("members/com.quaroria.jones.model.ContentElement", Article.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the bindings needed to inject an Article's members.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set and none into the get set, since the constructor
    // used by get takes no arguments.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Article get() {
    Article result = new Article();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Article object) {
    object._entityParser = _entityParser.get();
    object._signalFactory = _signalFactory.get();
    object._fileUtils = _fileUtils.get();
    // Superclass fields are injected after Article's own fields.
    supertype.injectMembers(object);
  }

}
