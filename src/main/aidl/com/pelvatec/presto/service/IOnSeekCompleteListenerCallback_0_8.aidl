package com.pelvatec.presto.service;

interface IOnSeekCompleteListenerCallback_0_8 {
	void onSeekComplete();
}
