package com.adventnet.mspdesk.task;

public class AccountGroupUpdateTask {
}
