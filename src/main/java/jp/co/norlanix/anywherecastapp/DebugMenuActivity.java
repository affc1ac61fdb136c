/*
 * Declares an empty public class with no fields or methods.
 */
package jp.co.norlanix.anywherecastapp;

public class DebugMenuActivity {

}
