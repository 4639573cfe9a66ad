/*
 * Empty class with no fields or methods.
 */
package net.pellevan;

public class BasicUIHandler {
}
