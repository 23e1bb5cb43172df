package com.pelvatec.presto.service;

interface IOnPreparedListenerCallback_0_8 {
	void onPrepared();
}
