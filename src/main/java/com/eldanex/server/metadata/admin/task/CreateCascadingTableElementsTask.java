/*
 * Checks a list of cascading elements against a target DatabaseTable and stores them as
 * CascadingTableElementEntity objects through the cascading group storage manager. Validation
 * requires a non-null table and a non-null, non-empty element list. It also requires exactly one
 * element per column other than the code column. executeTask converts each element in list order
 * and throws at the first element whose id names a different table. Because that check comes
 * before addCascadingElements, nothing is stored unless every element matches the table.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.CascadingTableElementEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateCascadingTableElementsTask extends TeamsTask
{

    /**
     * The Log instance.
     */
    private static final Log log = LogFactory
            .getLog( CreateCascadingTableElementsTask.class );

    /**
     * Table to which the elements are to be added
     */
    private DatabaseTable table;

    /**
     * Elements to be added
     */
    private List<CascadingElement> elements;

    public CreateCascadingTableElementsTask( DatabaseTable table,
            List<CascadingElement> elements )
    {
        this.table = table;
        this.elements = elements;
    }

    @Override
    protected void validateRequestAndParameters( TaskRequest request,
            SecuritySession session ) throws BaseTeamsException
    {
        super.assertParameterNotNull( "Cascading Database Table ", table );
        super.assertParameterNotNull( "Cascading Database Table Elements ",
                elements );
        super.assertListNotEmpty( "Cascading Database Table Elements ",
                elements );
        // The element count must equal getColumns().length minus the one code column. For a table
        // with four columns, exactly three elements pass.
        super.assertParameter( "Number of elements ", elements.size() == table
                .getColumns().length - 1,
                " Number of elements for a cascadign table should be equal to number of columns of cascading table - 1 which is code column" );

    }

    @Override
    protected TaskResult executeTask( TaskRequest request,
            SecuritySession session ) throws BaseTeamsException
    {

        log.trace( ">>>CreateCascadingTableElementsTask" );

        List<CascadingTableElementEntity> entities = new ArrayList<CascadingTableElementEntity>();

        for ( CascadingElement element : elements )
        {
            // Table names are compared ignoring case, so an element id naming "colors" matches a
            // table named "COLORS".
            if ( table.getTableName().equalsIgnoreCase(
                    element.getId().getTableName() ) )
            {
                entities.add( new CascadingTableElementEntity( element ) );
            }
            else
            {
                String msgId = "message.error.metadata.admin.cascading.element.add";
                // A single mismatched element aborts the whole task, and entities already
                // converted are discarded.
                throw new BaseTeamsException( msgId,
                        "Invalid elements of the table" );
            }
        }
        // entities can be empty only when elements was empty, because every element is either
        // added or causes a throw.
        if ( !entities.isEmpty() )
        {
            CascadingGroupEntityStorageManager.getInstance()
                    .addCascadingElements( entities, request.getStorageContext() );
        }

        log.trace( "<<<CreateCascadingTableElementsTask" );
        return new TaskResult();

    }

}
