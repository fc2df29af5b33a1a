// Stand-in for the service-desk platform's TreeNode.
package com.adventnet.servicedesk.utils;

public class TreeNode {
}
