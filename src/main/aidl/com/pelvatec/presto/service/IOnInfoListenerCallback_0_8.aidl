package com.pelvatec.presto.service;

interface IOnInfoListenerCallback_0_8 {
	boolean onInfo(int what, int extra);
}
