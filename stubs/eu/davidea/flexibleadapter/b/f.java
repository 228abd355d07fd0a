/*
 * Stand-in for FlexibleAdapter's IHeader (5.0.0-rc3), shrunk name eu.davidea.flexibleadapter.b.f:
 * marks an item as a section header; used as a type only.
 */
package eu.davidea.flexibleadapter.b;

public interface f extends e {
}
