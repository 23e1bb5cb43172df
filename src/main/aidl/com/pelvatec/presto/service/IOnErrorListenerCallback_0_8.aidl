package com.pelvatec.presto.service;

interface IOnErrorListenerCallback_0_8 {
	boolean onError(int what, int extra);
}
