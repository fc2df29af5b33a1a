package com.adventnet.servicedesk.db.generator;

public class MSPSQLGenerator {
}
