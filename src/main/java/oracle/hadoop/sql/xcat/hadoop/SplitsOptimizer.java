/*
 * Base for split optimizers. It holds the configuration, the cluster host set and the split list
 * to work on. It declares the steps a subclass supplies: semantic analysis, optimization, and
 * reading back the optimized list and the distinct host count.
 */
package oracle.hadoop.sql.xcat.hadoop;

import java.io.IOException;
import java.util.ArrayList;

import oracle.hadoop.sql.ClusterHosts;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;

public abstract class SplitsOptimizer implements Configurable {
    private Configuration conf;
    protected final ClusterHosts clusterHosts;
    protected ArrayList<XCatSplitInfo> xcatSplitInfo = null;
    
    /**
     * Rejects a null configuration or split list. A null ClusterHosts is replaced by one built
     * with its no-argument constructor.
     */
    public SplitsOptimizer(Configuration conf,
                           final ClusterHosts clusterHosts,
			                         ArrayList<XCatSplitInfo> siList) {
      if (null == conf)
          throw new IllegalArgumentException("null conf");
      if (null == siList)
          throw new IllegalArgumentException("null siList");
      this.conf = conf;
      this.clusterHosts = ((null != clusterHosts) ?
			                                    clusterHosts :
			           			                        new ClusterHosts());
      this.xcatSplitInfo = siList;
    }
    
    /**
     * Unlike the constructor, this setter accepts null.
     */
    public void setSplitInfoList(ArrayList<XCatSplitInfo> siList) {
    	this.xcatSplitInfo = siList;
    }
    
    public abstract void semAnalysis()
			   throws IOException;
      
    public abstract void optimizeSplits()
			     throws IOException;
    
    public abstract ArrayList<XCatSplitInfo> getOptimizedSplits();
    
    public abstract int getDistinctHostCount();

    @Override
    public Configuration getConf() {
    	return conf;
    }

    @Override
    public void setConf(Configuration conf) {
    	this.conf = conf;
    }
}
