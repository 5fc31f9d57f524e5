package com.zenvotor.app.core

/** One scripted world dart: its tip position ([tx], [ty]) and the direction ([dx], [dy]) its
 *  flight extends past the tip. */
class HDart(val tx: Double, val ty: Double, val dx: Double, val dy: Double)
