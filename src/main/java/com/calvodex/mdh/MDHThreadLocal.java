package com.calvodex.mdh;

public class MDHThreadLocal {
}
