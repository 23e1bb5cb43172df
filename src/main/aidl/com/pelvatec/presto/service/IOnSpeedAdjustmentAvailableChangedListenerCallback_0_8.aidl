package com.pelvatec.presto.service;

interface IOnSpeedAdjustmentAvailableChangedListenerCallback_0_8 {
	void onSpeedAdjustmentAvailableChanged(boolean speedAdjustmentAvailable);
}
