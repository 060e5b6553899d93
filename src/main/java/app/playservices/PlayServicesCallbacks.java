/*
 * An abstract base with no members of its own; subclasses implement a_2.d_2.
 */
package app.playservices;

public abstract class PlayServicesCallbacks implements com.google.android.gms.common.api.a_2.d_2
{
}
