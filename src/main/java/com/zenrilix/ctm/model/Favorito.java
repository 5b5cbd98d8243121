/*
 * Public fields pairing a Stop and an int mode with three View references.
 */
package com.zenrilix.ctm.model;

import android.view.View;

public class Favorito {
	public Stop stop;
	public int mode;
	public View b_eliminar;
	public View b_subir;
	public View b_bajar;
}
