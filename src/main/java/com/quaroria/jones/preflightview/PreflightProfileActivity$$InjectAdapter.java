/*
 * Injects PreflightProfileActivity's two fields and then those of its DpsActivity superclass.
 * attach looks up the PinManager and DeviceUtils bindings plus a members-only binding for
 * DpsActivity. injectMembers assigns the two fields and hands the same object to the supertype
 * binding, so the superclass fields are filled after the subclass ones. attach must run before
 * injectMembers or get.
 */
package com.quaroria.jones.preflightview;

import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger auto generated injector for PreflightProfileActivity.
 */
public final class PreflightProfileActivity$$InjectAdapter extends Binding<PreflightProfileActivity> implements MembersInjector<PreflightProfileActivity>, Provider<PreflightProfileActivity> {
  private Binding<PinManager> _pinManager;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DpsActivity> supertype;

  public PreflightProfileActivity$$InjectAdapter() {
    // The false third argument means no singleton, so each get() builds a new activity.
    super("com.quaroria.jones.preflightview.PreflightProfileActivity", "members/com.quaroria.jones.preflightview.PreflightProfileActivity", false, PreflightProfileActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", PreflightProfileActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.quaroria.jones.collectionview.pinning.PinManager", PreflightProfileActivity.class, getClass().getClassLoader());
    // The "members/" key asks only for field injection of DpsActivity, not for a way to construct
    // it.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.quaroria.jones.utils.DpsActivity", PreflightProfileActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightProfileActivity get() {
    PreflightProfileActivity result = new PreflightProfileActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightProfileActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._pinManager = _pinManager.get();
    // Without this call, DpsActivity's own injected fields would stay unset.
    supertype.injectMembers(object);
  }
}
