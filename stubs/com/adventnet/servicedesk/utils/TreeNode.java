// Stand-in for the service-desk platform's TreeNode: a node of a tree model.
package com.adventnet.servicedesk.utils;

public class TreeNode {
}
