package com.lornelix.bosshunt;

import android.content.Context;

import com.sydalio.lib.RPGView;
import com.sydalio.lib.ResourceIdByName;

/**
 * Builds the RPGViewTipImage of a map character from its drawables. A walking character has
 * three frames a direction, named <name><direction><frame> (c_hero20 is c_hero's first frame
 * facing down), so the pattern "0|1|2|1" walks them; a boss has one image a direction,
 * <name><direction>.
 */
public class TipImage {
	private ResourceIdByName RI;

	public TipImage(Context context) {
		RI = new ResourceIdByName(context);
	}

	public RPGView.RPGViewTipImage get(String name) {
		return getWalking(name, new int[]{RPGView.DIRECTION_UP, RPGView.DIRECTION_RIGHT, RPGView.DIRECTION_DOWN, RPGView.DIRECTION_LEFT});
	}

	/**
	 * Faces the given direction whichever way it moves.
	 */
	public RPGView.RPGViewTipImage getSameDirection(String name, int direction) {
		return getWalking(name, new int[]{direction, direction, direction, direction});
	}

	/**
	 * Faces away from the way it moves.
	 */
	public RPGView.RPGViewTipImage getMoonWalk(String name) {
		return getWalking(name, new int[]{RPGView.DIRECTION_DOWN, RPGView.DIRECTION_LEFT, RPGView.DIRECTION_UP, RPGView.DIRECTION_RIGHT});
	}

	public RPGView.RPGViewTipImage getBoss(String name) {
		RPGView.RPGViewTipImage tipImage = new RPGView.RPGViewTipImage();
		for (int direction = 0; direction < 4; direction++) {
			tipImage.addResourceId(RI.drawable(name + direction), direction);
		}
		return tipImage;
	}

	/**
	 * imageDirections[d] is the direction whose frames are shown while the character moves in
	 * direction d.
	 */
	private RPGView.RPGViewTipImage getWalking(String name, int[] imageDirections) {
		RPGView.RPGViewTipImage tipImage = new RPGView.RPGViewTipImage();
		for (int direction = 0; direction < 4; direction++) {
			for (int frame = 0; frame < 3; frame++) {
				tipImage.addResourceId(RI.drawable(name + imageDirections[direction] + frame), direction);
			}
		}
		return tipImage;
	}
}
