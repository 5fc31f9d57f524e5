package com.zenvotor.app.core

/** Result of a reference probe: the probe, an error, or that nothing was found. */
class ReferenceProbe(val probe: NodeProbe?, val error: String?, val foundNothing: Boolean)
