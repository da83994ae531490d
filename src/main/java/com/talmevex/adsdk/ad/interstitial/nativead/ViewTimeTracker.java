/*
 * Records timing and flags for each slot of a native interstitial. startSlot stamps a start time,
 * takes the current click state and marks the slot as clicked under that state. endSlot records
 * when the slot was first seen and marks it as seen under the state taken at start. Slots and
 * states index fixed ten-entry arrays, and any index error is swallowed.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

import android.os.SystemClock;

public final class ViewTimeTracker {

	int stepOne = 1;
	int stepTwo = 2;
	int stepThree = 3;
	int stepFour = 4;
	int stepFive = 5;
	int stepSix = 6;
	int stepSeven = 7;
	int stepEight = 8;

	int activeState = 1;

	int idleState = 2;

	long lastClickTime = 0L;

	long lastDisplayTime = 0L;

	long closeTime = 0L;

	int[] slotStates = new int[10];
	long[] firstSeenTimes = new long[10];
	long[] startTimes = new long[10];

	boolean[][] clickedFlags = new boolean[10][10];
	boolean[][] seenFlags = new boolean[10][10];

	boolean closed = false;

	// Active while the last click happened within the past five seconds
	private int currentState() {
		// For example, with a click 3000 ms ago the state is 1. At 6000 ms the state is 2, which
		// is also the state when no click has been recorded.
		return lastClickTime != 0 && SystemClock.elapsedRealtime() - lastClickTime <= 5000
			? this.activeState : this.idleState;
	}

	private void markClicked(int slot, int state) {
		try {
			// After close, clicked marks are no longer recorded, but seen marks still are.
			if (closed) {
				return;
			}
			if(!clickedFlags[state][slot]) {
				clickedFlags[state][slot] = true;
			}
		} catch(Exception ignored){}
	}

	private void markSeen(int slot, int state) {
		try {
			if(!seenFlags[state][slot]) {
				seenFlags[state][slot] = true;
			}
		} catch(Exception ignored){}
	}

	final void startSlot(int slot) {
		try {
			startTimes[slot] = SystemClock.elapsedRealtime();
			slotStates[slot] = this.currentState();
			this.markClicked(slot, slotStates[slot]);
		} catch (Exception ignored){}
	}

	final void endSlot(int slot) {
		try {
			if (firstSeenTimes[slot] == 0L) {
				firstSeenTimes[slot] = SystemClock.elapsedRealtime();
			}
			if (startTimes[slot] != 0L) {
				int state = slotStates[slot];
				slotStates[slot] = 0;
				this.markSeen(slot, state);
			}
		} catch (Exception ignored){}
	}

	final void recordFirstSeen(int slot) {
		try {
			if (firstSeenTimes[slot] == 0L) {
				firstSeenTimes[slot] = SystemClock.elapsedRealtime();
			}
		} catch (Exception ignored){}
	}
}
