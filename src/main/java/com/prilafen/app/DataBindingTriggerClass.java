/*
 * Declares an empty public class with no fields or methods.
 */
package com.prilafen.app;

public class DataBindingTriggerClass {
}
