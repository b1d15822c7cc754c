package com.pelretix.instrumentallovesongs.callback2;

/**
 * Events of the toolbar's search view: closed, query submitted, opened, query text changed.
 */
public interface SearchListener
{
	 void onClose();
     void onSubmit(String query);
     void onOpen();
     void onQueryChange(String query);
}
