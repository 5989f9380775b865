/*
 * Creates a component's instance within the given scope.
 */
package components;

import app.dispatch.ComponentScope;

public interface InstanceFactory {
   Object create(ComponentScope scope);
}
