package com.quaroria.jones.content.overlays.binding;

import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link dagger.internal.Binding} injecting the fields of {@link OverlayActionTasks.ParallelActionTask}
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    // The "members/" key marks this as field injection only; each task instance is injected
    // separately.
    super(null, "members/com.quaroria.jones.content.overlays.binding.OverlayActionTasks$ParallelActionTask", NOT_SINGLETON, OverlayActionTasks.ParallelActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The executor binding is looked up by class name when the graph is linked.
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather all dependencies of this class.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * the fields of parent classes and any injected constructor.
   */
  @Override
  public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    // Must run before run(), since runActions() uses the executor; the task's constructor sees to
    // this.
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
