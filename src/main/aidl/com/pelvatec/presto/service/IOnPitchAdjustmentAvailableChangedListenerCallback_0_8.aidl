package com.pelvatec.presto.service;

interface IOnPitchAdjustmentAvailableChangedListenerCallback_0_8 {
	void onPitchAdjustmentAvailableChanged(boolean pitchAdjustmentAvailable);
}
