package com.velnozo.dolphindict.obj

/**
 * One adapter row: its view type and the object it shows.
 */
class Item(val type: Int, val data: Any? = null)
