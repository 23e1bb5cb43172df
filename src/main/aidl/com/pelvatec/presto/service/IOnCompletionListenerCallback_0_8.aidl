package com.pelvatec.presto.service;

interface IOnCompletionListenerCallback_0_8 {
	void onCompletion();
}
