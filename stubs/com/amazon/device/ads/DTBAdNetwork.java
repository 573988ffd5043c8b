// Stand-in for Amazon Publisher Services' mediation network names.
package com.amazon.device.ads;

public enum DTBAdNetwork { MAX }
