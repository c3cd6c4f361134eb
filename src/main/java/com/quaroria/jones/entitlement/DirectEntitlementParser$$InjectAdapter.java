package com.quaroria.jones.entitlement;

import com.quaroria.jones.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DirectEntitlementParser>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the type's dependencies
 * <li>Providing instances when requested
 * </ul>
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    // The arguments are the provide key, the members key, the singleton flag (true, matching
    // @Singleton) and the class that requires the binding.
    super("com.quaroria.jones.entitlement.DirectEntitlementParser", "members/com.quaroria.jones.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The parser declares no injected fields of its own. Only BaseXmlParser's members need
    // injecting, so the members binding of the supertype is requested.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding(
        "members/com.quaroria.jones.utils.BaseXmlParser", DirectEntitlementParser.class,
        getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // This is a members dependency, not a constructor one, because the constructor takes no
    // arguments.
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<DirectEntitlementParser>}.
   */
  @Override
  public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DirectEntitlementParser object) {
    // Fills any injected fields declared in BaseXmlParser on this instance.
    supertype.injectMembers(object);
  }

}
