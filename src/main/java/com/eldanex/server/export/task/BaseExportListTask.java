/*
 * Declares an abstract subtype of TeamsTask with no members of its own.
 */
package com.eldanex.server.export.task;

import com.eldanex.server.common.task.TeamsTask;

public abstract class BaseExportListTask extends TeamsTask
{
}
