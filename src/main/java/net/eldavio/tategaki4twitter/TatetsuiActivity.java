/*
 * Root activity that takes all its behaviour unchanged from Titanium's root activity.
 */
package net.eldavio.tategaki4twitter;

import org.appcelerator.titanium.TiRootActivity;

public final class TatetsuiActivity
    extends TiRootActivity
{
}
