/*
 * Keeps one instance per graph, built by Dagger with the injected Context and PreferencesService.
 * It holds two maps: one from a collection view to its PeekabooController, and one from an entity
 * view controller to its CollectionView.
 */
package com.quaroria.jones.placeholder.peekaboo;

import android.content.Context;

import com.quaroria.jones.collectionview.controller.AbstractEntityViewController;
import com.quaroria.jones.collectionview.view.CollectionView;
import com.quaroria.jones.utils.PreferencesService;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PeekabooManager
{
    private final Context _context;
	private final PreferencesService _preferencesService;
	private Map<CollectionView, PeekabooController> _collectionViewMap = new HashMap<CollectionView, PeekabooController>();
	private Map<AbstractEntityViewController, CollectionView> _viewControllerMap = new HashMap<AbstractEntityViewController, CollectionView>();

	@Inject
    public PeekabooManager(Context context, PreferencesService preferencesService)
    {
		_context = context;
		_preferencesService = preferencesService;
    }

}
