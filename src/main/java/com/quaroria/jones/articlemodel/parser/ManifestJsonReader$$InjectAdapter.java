/*
 * Dagger binding that builds ManifestJsonReader and wires in the ManifestJsonParser binding so the
 * reader gets its parser. attach looks up the parser binding, and getDependencies lists it for
 * member injection. get creates the reader, then sets _manifestJsonParser through injectMembers.
 * Calling get before attach would dereference a null binding.
 */
package com.quaroria.jones.articlemodel.parser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ManifestJsonReader}s.
 */
public final class ManifestJsonReader$$InjectAdapter extends Binding<ManifestJsonReader>
    implements MembersInjector<ManifestJsonReader>, Provider<ManifestJsonReader> {

  private Binding<ManifestJsonParser> _manifestJsonParser;

  public ManifestJsonReader$$InjectAdapter() {
    super("com.quaroria.jones.articlemodel.parser.ManifestJsonReader", "members/com.quaroria.jones.articlemodel.parser.ManifestJsonReader", true,
        ManifestJsonReader.class);
  }

  @Override public void attach(Linker linker) {
    _manifestJsonParser = (Binding<ManifestJsonParser>) linker.requestBinding("com.quaroria.jones.articlemodel.parser.ManifestJsonParser",
        ManifestJsonReader.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_manifestJsonParser);
  }

  @Override public ManifestJsonReader get() {
    ManifestJsonReader result = new ManifestJsonReader();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ManifestJsonReader object) {
    // Direct access to the package-private field works because this adapter sits in the same
    // package as ManifestJsonReader.
    object._manifestJsonParser = _manifestJsonParser.get();
  }
}
