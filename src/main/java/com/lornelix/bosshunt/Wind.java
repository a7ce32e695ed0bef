/*
 * Simulates wind as a strength capped at a maximum plus one of four directions, shown as the
 * strength followed by an arrow. refresh re-rolls both at random, while changeState drifts the
 * strength step by step and does nothing while the change flag is false.
 */
package com.lornelix.bosshunt;

import com.sydalio.lib.RandomNumber;

/**
 * 風の処理
 */
public class Wind {
	private final String[] DIRECTION_ARROWS = {"↑", "→", "↓", "←"};
	private int maxStrength;
	private int strength;
	private int direction;
	private boolean changeFlag;

	/**
	 * 最大風力のセッタ-
	 *
	 * @param maxWindStrength
	 *            MaxWindStrength
	 */
	public Wind(int maxWindStrength) {
		this.changeFlag = true;
		setMaxStrength(maxWindStrength);
	}

	/**
	 * 最大風力のセッタ-
	 *
	 * @param strength
	 *            Strength
	 */
	public void setMaxStrength(int strength) {
		this.maxStrength = strength;
	}

	public int getMaxStrength() {
		return maxStrength;
	}

	/**
	 * 風速を更新
	 */
	public void refresh() {
		// Before the first refresh, strength and direction are both 0.
		strength = RandomNumber.get(0, maxStrength);
		setRandomDirection();
	}

	/**
	 * 風速を変化させる
	 */
	public void changeState() {
		if (changeFlag) {
			final int range = 15;
			// Takes a random step of up to 15 either way, then clamps to 0 to maxStrength; for
			// example, strength 10 with step -12 becomes 0.
			final int rand = RandomNumber.get(-range, range);
			strength += rand;
			if (strength < 0) {
				strength = 0;
			} else if (strength > maxStrength) {
				strength = maxStrength;
			}

			// Weak wind turns freely: below 15 the direction is re-rolled.
			if (strength < range) {
				setRandomDirection();
			}
		}
	}

	/**
	 * 変化させるかさせないかをセット(ボスが風吸収状態かどうか)
	 *
	 * @param flag
	 *            Flag
	 */
	public void setChangeFlag(boolean flag) {
		changeFlag = flag;
	}

	/**
	 * 風力をセット
	 *
	 * @param windStrength
	 *            WindStrength
	 */
	public void setStrength(int windStrength) {
		strength = windStrength;
	}

	/**
	 * 風力をゲット
	 *
	 * @return Strength
	 */
	public int getStrength() {
		return strength;
	}

	/**
	 * 風向きをセット
	 *
	 * @param windDirection
	 *            Wind direction
	 */
	public void setDirection(int windDirection) {
		direction = windDirection;
	}

	/**
	 * 風向きをゲット
	 *
	 * @return Direction
	 */
	public int getDirection() {
		return direction;
	}

	/**
	 * 風速と向きを表す文字列をゲット
	 *
	 * @return Sign
	 */
	public String getSign() {
		// Direction indexes the arrows up, right, down and left; for example, strength 12 with
		// direction 1 gives "12→".
		return strength + DIRECTION_ARROWS[direction];
	}

	/**
	 * 風向きをランダムに変える
	 */
	private void setRandomDirection() {
		direction = RandomNumber.get(0, DIRECTION_ARROWS.length - 1);
	}
}
