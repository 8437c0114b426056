/*
 * Has a single abstract method, so a lambda can implement it.
 */
package component.internal;

/** Describes the registered libraries as one user agent string. */
public interface AgentDescriber {
  String describe();
}
