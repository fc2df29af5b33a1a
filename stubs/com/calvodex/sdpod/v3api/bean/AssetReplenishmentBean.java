// Stand-in for the service-desk platform's AssetReplenishmentBean.
package com.calvodex.sdpod.v3api.bean;

public class AssetReplenishmentBean {
}
