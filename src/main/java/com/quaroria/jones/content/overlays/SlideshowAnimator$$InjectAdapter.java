package com.quaroria.jones.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link SlideshowAnimator}'s injectable members. Note that
 * this implementation does not support constructor injections, and should not
 * be used to create new instances.
 * <p/>
 * <p>Note to proguard users: you need to keep all fields that have been
 * injected of injected classes. For example, if in your code you have:
 * <code><pre>
 *   class Foo {
 *     {@literal @}Inject Bar bar;
 *     {@literal @}Inject Baz baz;
 *   }
 * </pre></code>
 * <p/>
 * You should add rules to your proguard configuration file:
 * <code><pre>
 *   -keepclassmembers class com.package.Foo {
 *     <fields>;
 *   }
 * </pre></code>
 * <p/>
 * This will make sure that `bar` and `baz` will have a proper value when
 * `foo` gets injected.</p>
 */
public final class SlideshowAnimator$$InjectAdapter
        extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator> {
    private Binding<AnimatorSetFactory> _animatorSetFactory;

    public SlideshowAnimator$$InjectAdapter() {
        // A null provide key means this binding only injects members into an existing instance and
        // cannot construct one. The false argument marks it as not a singleton.
        super(null, "members/com.quaroria.jones.content.overlays.SlideshowAnimator", false, SlideshowAnimator.class);
    }

    @Override
    public void attach(Linker linker) {
        // The dependency is looked up by its fully qualified type name as the key, so renaming or
        // moving AnimatorSetFactory changes the key.
        _animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding("com.quaroria.jones.content.overlays.AnimatorSetFactory", SlideshowAnimator.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The factory is reported as a members-injection dependency, so the linker resolves it
        // before injectMembers runs.
        injectMembersBindings.add(_animatorSetFactory);
    }

    @Override
    public void injectMembers(SlideshowAnimator object) {
        // This writes the field directly, so _animatorSetFactory must stay non-private and in this
        // package.
        object._animatorSetFactory = _animatorSetFactory.get();
    }

}
