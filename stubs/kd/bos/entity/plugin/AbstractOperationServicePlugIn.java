// Stand-in of the host platform: the base of operation plugins, the server side of an operation. The form
// metadata names the plugin ("op <key> plugin <class>"); the stand-in runs beginOperationTransaction on the
// operation's data with the option the form passed; errors the plugin adds to its result make the operation fail.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;
    private final OperationResult operationResult = new OperationResult(true, null);

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
