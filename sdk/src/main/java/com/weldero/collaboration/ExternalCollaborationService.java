package com.weldero.collaboration;

/**
 * ExternalCollaborationService contract of the collaboration area, with the methods its callers use.
 */
public interface ExternalCollaborationService {


}
