package com.adventnet.mspdesk.validator;

public interface MSPV3ValidatorInterface {
}
