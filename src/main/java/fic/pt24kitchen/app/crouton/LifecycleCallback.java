package fic.pt24kitchen.app.crouton;

/**
* A lifecycle callback for when a {@link de.keyboardsurfer.android.widget.crouton.Crouton} is
* displayed and when removed
*/
public interface LifecycleCallback {
	/**
	* Called when the {@code Crouton} is added to a {@link android.view.ViewGroup}. 
	*/
	public void onDisplayed();
	
	/**
	* Called when the {@code Crouton} is removed from a {@link android.view.ViewGroup}. 
	*/
	public void onRemoved();
}
