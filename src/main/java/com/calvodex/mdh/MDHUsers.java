package com.calvodex.mdh;

public class MDHUsers {
}
