/*
 * Fills the one injectable field of a PdfAssetView that already exists. attach resolves one
 * binding for the preferences service and one for AssetView's members. injectMembers sets the
 * preferences field, then passes the same object to the AssetView member injector, so fields
 * declared in the base class are filled as well.
 */
package com.quaroria.jones.content;

import com.quaroria.jones.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PdfAssetView$$InjectAdapter extends Binding<PdfAssetView>
        implements MembersInjector<PdfAssetView> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<AssetView> supertype;

  public PdfAssetView$$InjectAdapter() {
    // A null provision key and false for singleton make this a members-only binding: it never
    // constructs a PdfAssetView, it only injects into one.
    super(null, "members/com.quaroria.jones.content.PdfAssetView", false, PdfAssetView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", PdfAssetView.class, getClass().getClassLoader());
    supertype = (Binding<AssetView>) linker.requestBinding("members/com.quaroria.jones.content.AssetView", PdfAssetView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PdfAssetView object) {
    // Fields are assigned directly, so _preferencesService must stay visible within the package.
    object._preferencesService = _preferencesService.get();
    supertype.injectMembers(object);
  }

}
