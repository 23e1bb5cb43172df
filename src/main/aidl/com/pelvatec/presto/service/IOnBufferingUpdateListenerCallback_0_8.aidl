package com.pelvatec.presto.service;

interface IOnBufferingUpdateListenerCallback_0_8 {
	void onBufferingUpdate(int percent);
}
