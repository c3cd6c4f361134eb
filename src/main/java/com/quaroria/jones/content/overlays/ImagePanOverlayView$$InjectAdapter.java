/*
 * Dagger members-injection binding for ImagePanOverlayView. The linker calls attach to resolve the
 * ViewFactory and RendererFactory bindings by key, and getDependencies reports both as
 * members-injection dependencies. injectMembers then copies their current instances into the
 * view's package-visible fields. attach has to run before injectMembers, since both binding fields
 * stay null until then.
 */
package com.quaroria.jones.content.overlays;

import com.quaroria.jones.content.RendererFactory;
import com.quaroria.jones.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ImagePanOverlayView>} implementation which injects the members of
 * {@code ImagePanOverlayView}.
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView>
        implements MembersInjector<ImagePanOverlayView>
{
    private Binding<RendererFactory> _rendererFactory;
    private Binding<ViewFactory> _viewFactory;

    public ImagePanOverlayView$$InjectAdapter()
    {
        // A null provide key makes this binding usable only for members injection, and false marks
        // it as not a singleton.
        super(null, "members/com.quaroria.jones.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.quaroria.jones.utils.factories.ViewFactory", ImagePanOverlayView.class, getClass().getClassLoader());
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.quaroria.jones.content.RendererFactory", ImagePanOverlayView.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_rendererFactory);
    }

    @Override
    public void injectMembers(ImagePanOverlayView object)
    {
        // Both fields are written straight onto the object, which is why the view declares them
        // without private.
        object._viewFactory = _viewFactory.get();
        object._rendererFactory = _rendererFactory.get();
    }
}
