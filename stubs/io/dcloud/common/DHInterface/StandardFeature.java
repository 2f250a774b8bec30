/*
 * Stand-in for the hybrid-app runtime's base class of a feature (a plug-in whose public
 * methods the page calls), which no registry serves.
 */
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
