package standin;

/**
 * Starts the stand-ins on this machine and keeps them running until the process is stopped: the
 * Riak stand-in where riak-client's defaults point (HTTP 127.0.0.1:8098, protocol buffers
 * 127.0.0.1:8087) and the Graph API stand-in on 127.0.0.1 at the port given (8099 by default),
 * answering from stubs/graph-users.json.
 */
public class StandIns {

    public static void main(String[] args) throws Exception {
        int graphPort = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        new RiakStandIn(8098, 8087);
        GraphApiStandIn graph = new GraphApiStandIn(graphPort, "stubs/graph-users.json");
        System.out.println("Riak stand-in on 127.0.0.1:8098 (HTTP) and 127.0.0.1:8087 (protocol buffers)");
        System.out.println("Graph API stand-in on " + graph.getUrl());
        Thread.currentThread().join();
    }
}
