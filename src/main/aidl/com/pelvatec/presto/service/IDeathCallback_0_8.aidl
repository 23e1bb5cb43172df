package com.pelvatec.presto.service;

/** Held by the service only for its binder, to learn when the client dies. */
interface IDeathCallback_0_8 {
}
