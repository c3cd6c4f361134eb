package com.quaroria.jones.content;

import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link MemoryManager}.  Note that this
 * implements, not extends, the original class.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager>
        implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
    /**
     * Each field is filled in attach and must be linked before get or injectMembers runs.
     */
    private Binding<DeviceUtils> deviceUtilsBinding;
    private Binding<ThreadUtils> threadUtilsBinding;
    private Binding<SignalFactory> signalFactoryBinding;

    /** Creates a new binding to {@link MemoryManager} */
    public MemoryManager$$InjectAdapter() {
        super("com.quaroria.jones.content.MemoryManager", "members/com.quaroria.jones.content.MemoryManager", true, MemoryManager.class);
    }

    /** Links this binding with its dependencies. */
    @Override
    public void attach(Linker linker) {
        signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", MemoryManager.class, getClass().getClassLoader());
        deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", MemoryManager.class, getClass().getClassLoader());
        threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", MemoryManager.class, getClass().getClassLoader());
    }

    /** Adds this binding's dependencies to the given set. */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // SignalFactory is a constructor argument, so it is listed as a get binding. The other two
        // are field injections.
        getBindings.add(signalFactoryBinding);
        injectMembersBindings.add(deviceUtilsBinding);
        injectMembersBindings.add(threadUtilsBinding);
    }

    /** Returns the fully injected instance the linked key. */
    @Override
    public MemoryManager get() {
        // The constructor has already injected fields through the application graph, so
        // injectMembers then sets them again from these bindings.
        MemoryManager result = new MemoryManager(signalFactoryBinding.get());

        injectMembers(result);

        return result;
    }

    /** Injects any members of {@code object}  */
    @Override
    public void injectMembers(MemoryManager object) {
        object._deviceUtils = deviceUtilsBinding.get();
        object._threadUtils = threadUtilsBinding.get();
    }

}
