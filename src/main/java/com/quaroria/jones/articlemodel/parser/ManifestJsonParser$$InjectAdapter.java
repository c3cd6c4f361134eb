/*
 * Dagger binding that builds ManifestJsonParser. attach asks the linker for the JsonFactory
 * binding, and getDependencies reports it as a member-injection dependency. get then constructs
 * the parser with its no-arg constructor and fills _jsonFactory through injectMembers. attach must
 * run before get or injectMembers, since _jsonFactory stays null until then.
 */
package com.quaroria.jones.articlemodel.parser;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ManifestJsonParser}s.
 */
public final class ManifestJsonParser$$InjectAdapter extends Binding<ManifestJsonParser>
    implements MembersInjector<ManifestJsonParser>, Provider<ManifestJsonParser> {

  private Binding<JsonFactory> _jsonFactory;

  public ManifestJsonParser$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching the @Singleton on
    // ManifestJsonParser.
    super("com.quaroria.jones.articlemodel.parser.ManifestJsonParser", "members/com.quaroria.jones.articlemodel.parser.ManifestJsonParser", true,
        ManifestJsonParser.class);
  }

  @Override public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory",
        ManifestJsonParser.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
  }

  @Override public ManifestJsonParser get() {
    ManifestJsonParser result = new ManifestJsonParser();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ManifestJsonParser object) {
    object._jsonFactory = _jsonFactory.get();
  }
}
