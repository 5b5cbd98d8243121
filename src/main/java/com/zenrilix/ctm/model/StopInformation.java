/*
 * Declares an empty model type with no fields or methods.
 */
package com.zenrilix.ctm.model;

public class StopInformation {
}
