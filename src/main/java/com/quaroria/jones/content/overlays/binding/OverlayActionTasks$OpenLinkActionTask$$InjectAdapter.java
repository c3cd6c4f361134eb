package com.quaroria.jones.content.overlays.binding;

import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.SharedResourceUtils;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link dagger.internal.Binding} injecting the fields of {@link OverlayActionTasks.OpenLinkActionTask}
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter
                extends Binding<OverlayActionTasks.OpenLinkActionTask>
                implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<ThreadUtils> _threadUtils;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // The "members/" key marks this binding as field injection only, and NOT_SINGLETON gives each
    // task its own injection.
    super(null, "members/com.quaroria.jones.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", NOT_SINGLETON, OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each binding is looked up by class name, with OpenLinkActionTask recorded as the class that
    // requests it.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.quaroria.jones.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.quaroria.jones.utils.SharedResourceUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather all dependencies of this class.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The bindings go into injectMembersBindings because they fill fields, not constructor
    // arguments.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * the fields of parent classes and any injected constructor.
   */
  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // Resolved afresh on every call, which happens from the task's constructor through
    // inject(this).
    object._fileUtils = _fileUtils.get();
    object._threadUtils = _threadUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
