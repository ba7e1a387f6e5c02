package com.pridaza.bestiary.anim;

/**
 * One atlas cell: its rectangle in the atlas and its drawing offset.
 */
final class Cell {
	final int x;
	final int y;
	final int width;
	final int height;
	final int offsetX;
	final int offsetY;

	/**
	 * Values are kept as given; nothing here checks them against the atlas size.
	 */
	Cell(int x, int y, int width, int height, int offsetX, int offsetY) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
