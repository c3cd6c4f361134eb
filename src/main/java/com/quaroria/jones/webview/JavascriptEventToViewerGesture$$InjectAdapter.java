/*
 * Dagger members injector for JavascriptEventToViewerGesture. attach looks up the
 * DpsGestureDetector binding, getDependencies reports it as a members-injection dependency, and
 * injectMembers copies the resolved detector into the target's field.
 */
package com.quaroria.jones.webview;

import com.quaroria.jones.collectionview.gesture.DpsGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<DpsGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // The null provide key and the false singleton flag mean this binding only fills fields on an
    // existing object and never constructs one.
    super(null, "members/com.quaroria.jones.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  @Override
  public void attach(Linker linker) {
    // attach must run before injectMembers, since injectMembers dereferences this binding.
    _centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.quaroria.jones.collectionview.gesture.DpsGestureDetector", JavascriptEventToViewerGesture.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    // Writes the package-private field directly, which is why the field in
    // JavascriptEventToViewerGesture cannot be private.
    object._centralGestureDetector = _centralGestureDetector.get();
  }
}
