/*
 * Dagger binding that provides ContentLifecycleDelegateFactory, registered under its provider and
 * members keys as a singleton binding; get() builds the instance with the no-argument constructor.
 */
package com.quaroria.jones.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory> implements Provider<ContentLifecycleDelegateFactory> {

  public ContentLifecycleDelegateFactory$$InjectAdapter() {
    super("com.quaroria.jones.content.delegates.ContentLifecycleDelegateFactory", "members/com.quaroria.jones.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
  }

  @Override
  public ContentLifecycleDelegateFactory get() {
    ContentLifecycleDelegateFactory result = new ContentLifecycleDelegateFactory();
    return result;
  }

}
