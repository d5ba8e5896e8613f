package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.util.ModuloIndexer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Producer selection by correlationID.
 * Defaults to the {{@link ReplyContextLoadBalancer}} implementation, unless
 * context keys indicate a primary/secondary situation, in which case
 * producer selection is failover aware.
 *
 */
public class FailoverReplyContextLoadBalancer extends ReplyContextLoadBalancer {

    private static final Logger log = Logger.getLogger(FailoverReplyContextLoadBalancer.class.getName());
    private Map<String, ProducerLoadBalancer<ModuloIndexer>> balancers;

    public FailoverReplyContextLoadBalancer(Collection<RTContext> rtContextList) {
        super(rtContextList);
        Map<String, List<RTContext>> keysToContexts = new ConcurrentHashMap<String, List<RTContext>>();
        boolean useFailover = false;
        for (Map.Entry<String, RTContext> contextEntry : contextMap.entrySet()) {
            RTContext ctx = contextEntry.getValue();
            String id = contextEntry.getKey();
            // The first match of the transport id is removed from the key. The id is treated as a
            // regular expression here.
            String queueName = id.replaceFirst(ctx.getBindingContext().getTransportId(), "");
            //if we find the same queue name for different entries, group them in a failover list
            List<RTContext> contexts = new ArrayList<RTContext>();//against multiple infras(failover)
            for (Map.Entry<String, List<RTContext>> entry : keysToContexts.entrySet()) {
                // Matching by suffix groups every earlier key that ends with this queue name. The
                // current context is appended to each earlier group, and the earlier contexts go
                // into the new list, so no list holds its own context.
                if (entry.getKey().endsWith(queueName)) {
                    //the same group of failover contexts
                    entry.getValue().add(ctx);
                    contexts.add(contextMap.get(entry.getKey()));
                    useFailover = true;//can use failover aware producer selection
                }
            }
            //record this entry with the earlier contexts sharing its queue name
            keysToContexts.put(id, contexts);
        }

        // Balancers exist only if at least one queue name is shared. In that case, entries with an
        // empty list also get a balancer.
        if (useFailover) {
            balancers = new HashMap<String, ProducerLoadBalancer<ModuloIndexer>>(keysToContexts.size());
            for (Map.Entry<String, List<RTContext>> entry : keysToContexts.entrySet()) {
                logFailoverConfiguration(entry);
                // The order of each list follows the iteration order of the maps, and that order
                // fixes the round-robin order.
                balancers.put(entry.getKey(), new RoundRobinLoadBalancer<>(entry.getValue()));
            }
        }
    }

    /**
     * Returns null when no queue name was shared or the key is unknown.
     */
    public ProducerLoadBalancer<ModuloIndexer> getFailoverLoadBalancer(String key) {
        return balancers != null ? balancers.get(key) : null;
    }

    /**
     * Builds the binding-ID list only when debug logging is on.
     */
    private void logFailoverConfiguration(Map.Entry<String, List<RTContext>> entry) {
        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder("Context ");
            sb.append(entry.getKey()).append(" is backed by [");
            boolean notFirst = false;
            for (RTContext ctxt : entry.getValue()) {
                if (notFirst)
                    sb.append(" ,");
                else
                    notFirst = true;
                sb.append(Producer.createBindingID(ctxt.getBindingContext().getTransportId(), ctxt.getProducer().getDestination()));
            }
            sb.append("]");
            log.debug(sb);
        }

    }
}
