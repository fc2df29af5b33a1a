// Stand-in for the service-desk platform's Credential.
package com.adventnet.authentication;

public class Credential {
}
