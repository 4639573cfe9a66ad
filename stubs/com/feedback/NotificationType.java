/*
 * Only AlertDialog is defined in this stub.
 */
package com.feedback;

/**
 * Stand-in for the feedback SDK's ways to announce a reply.
 */
public enum NotificationType {
	AlertDialog
}
