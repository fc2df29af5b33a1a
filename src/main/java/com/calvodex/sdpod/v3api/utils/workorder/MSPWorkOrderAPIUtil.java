package com.calvodex.sdpod.v3api.utils.workorder;

public class MSPWorkOrderAPIUtil {
}
