package com.velterix.photoview;

/**
 * Callbacks that a PhotoView hands on to its host.
 */
public interface PhotoViewCallbacks {

	/**
	 * A single tap on the image asks the host to close the viewer.
	 */
	interface OnCloseClickListener {
		/**
		 * Implemented by the host, which closes the viewer when this is called.
		 */
		void onCloseRequested();
	}
}
