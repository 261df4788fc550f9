/*
 * Runs an interactive command shell over a Client and the Service objects it creates. main reads
 * lines from standard input and hands each to processCommand, which matches the first token, and
 * later ones, as prefixes of keywords, then acts on _client or on the _services map. Each change
 * that should persist calls saveConfig, which writes the whole state as shell commands to a file
 * in the user's home folder. loadConfig replays that file through processCommand at startup and
 * when the forwarder changes; the loadingConfig flag turns saves off during the replay. The shell
 * registers itself as a listener on services and the client and prints each event, and a static
 * history list backs the !!, !n and !prefix recall commands.
 */
package com.cisco.saf;

import com.cisco.saf.Attributes.Address;
import com.cisco.saf.Attributes.TransportProtocol;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the three listener interfaces so the same object can be handed to publish, subscribe
 * and client-event registration, and can print each callback.
 */
public class Shell implements ServiceStateChangeListener, SubscriptionMatchListener, ClientStateChangeListener
{

    /**
     * Holds lines run so far, including those replayed from the config file. Unknown commands and
     * commands naming a missing service are taken out again, so the indexes shown by history are
     * the ones !n uses. Being static, it is shared by every Shell.
     */
    private static LinkedList<String> _history = new LinkedList<String>();

    /**
     * Null until a set forwarder command runs. create service, remove service and
     * setClientEventsEnabled all call into it, and saveConfig writes a forwarder line only when it
     * is set.
     */
    private Client _client;

    /**
     * In the user's own home folder, not a shared one, since the file holds the forwarder password.
     */
    private static final String CONFIG_FILE_NAME = System.getProperty("user.home") + "/.service-client-config.txt";


    /**
     * Maps the name the user gave each service to the service. The name exists only on the shell
     * side, as the key for every set, show and publish command and in each saved line. Being a
     * HashMap, it gives saving and show services no fixed order.
     */
    public Map<String, Service> _services = new HashMap<String, Service>();

    /**
     * Records whether this shell asked the client for state changes; saveConfig writes it out only
     * when true.
     */
    private boolean _listenToClientEvents = false;

    public boolean getClientEventsEnabled()
    {
        return _listenToClientEvents;
    }

    /**
     * Called from set client events and during replay of the saved file, where its saveConfig call
     * is skipped by the loadingConfig flag. Both branches call into _client, so a forwarder must
     * be set first.
     */
    synchronized public void setClientEventsEnabled(boolean state)
    {
        _listenToClientEvents = state;

        if (_listenToClientEvents)
        {
            _client.addClientStateChangeListener(this);
            System.out.println("Enabled Client Events");
        }
        else
        {
            _client.removeClientStateChangeListner();
            System.out.println("Disabled Client Events");
        }

        saveConfig();
    }

    public Shell()
    {
        // Replays the saved file, so if it held a set forwarder line _client already exists when
        // the check below runs.
        loadConfig();

        if (_client == null)
        {
            System.out.println("You must define a 'forwarder' for the client to connect to (see: set forwarder for details)");
        }
    }

    /**
     * Drops the line just added to history so a mistyped command cannot be recalled;
     * removeLastOccurrence takes the newest copy, which is the one processCommand added.
     */
    private void badCommand(String commandLine)
    {
        _history.removeLastOccurrence(commandLine);
        System.out.println("Unknown command {" + commandLine + "}");
    }

    /**
     * Tokens are split on single spaces, and every keyword matches as a prefix, so 'sh se' means
     * show services. Branches are tried in order, which settles ties: 'h' is help rather than
     * history, 's' is subscribe, 'u' is unpublish and 'e' is exit. Any exception, such as
     * NoSuchElementException from a missing token or NumberFormatException from a bad number,
     * stops the command at the failing step and is printed by the outer catch.
     */
    public void processCommand(String commandLine)
    {
        try
        {
            // A line of only spaces has no token, so nextToken throws into the outer catch; main
            // and loadConfig skip empty lines before calling.
            StringTokenizer st = new StringTokenizer(commandLine, " ");

            String command = st.nextToken();

            // Reruns the newest history entry and ignores the rest of the typed line. On an empty
            // history getLast throws and the outer catch reports it.
            if (command.startsWith("!!"))
            {
                commandLine = _history.getLast();
                st = new StringTokenizer(commandLine, " ");
                command = st.nextToken();
            }
            else if (command.startsWith("!") && command.length() > 1)
            {
                // !n picks entry n as numbered by the history command, e.g. !2 reruns the third
                // entry.
                String value = command.substring(1);

                try
                {
                    // A non-number makes valueOf throw, and the catch below searches by prefix
                    // instead. An index at or past the size leaves the '!' line as typed, so it
                    // ends as an unknown command. A negative index passes the check, get throws,
                    // and the same prefix search runs on its text.
                    int index = Integer.valueOf(value);
                    if (index < _history.size())
                    {
                        commandLine = _history.get(index);
                        st = new StringTokenizer(commandLine, " ");
                        command = st.nextToken();
                        value = null;
                    }
                }
                catch (Exception exception)
                {
                    // Searches from newest to oldest for an entry that starts with everything
                    // after the '!', spaces included, e.g. '!set se' finds the latest 'set service
                    // ...' line. With no match the '!...' line itself fails as unknown.
                    value = commandLine.substring(1);

                    for (int i = _history.size() - 1; i >= 0; i--)
                    {
                        String temp = _history.get(i);
                        if (temp.startsWith(value))
                        {
                            commandLine = temp;
                            st = new StringTokenizer(commandLine, " ");
                            command = st.nextToken();
                            value = null;
                            break;
                        }
                    }
                }
            }

            // The resolved line is recorded, not the '!' form, so recalling a recall stores the
            // command it expanded to. Branches that should not stay in history remove it again.
            _history.add(commandLine);

            // Only a prefix of the keyword matches, so 'helpme' falls through to unknown command.
            if ("help".startsWith(command))
            {
                System.out.println("=======SHELL COMMANDS=======");
                System.out.println("publish [name] --> publish service named");
                System.out.println("unpublish [name] --> unpublish service named");
                System.out.println("subscribe [name] --> subscribed to service named");
                System.out.println("unsubscribe [name] --> unsubscribe to service named");

                System.out.println("create service [name] [service id | ANY] [subService id | ANY]");

                System.out.println("clear history --> clears the history buffer");

                System.out.println("set client events [true | false] --> enables or disables listening to client events");

                System.out.println("set forwarder [ip address] [port] [user name] [password] [client label] --> set details for forwarder to connect to");

                System.out.println("set service [name] instance [n | ANY] [n | ANY] [n | ANY] [n | ANY] --> set the instance number of a service");
                System.out.println("set service [name] protocol [UDP|TCP] --> set the transport protocol of the service");
                System.out.println("set service [name] address [ip address] [port] --> set the ip address and port of the service");
                System.out.println("set service [name] data [text] --> set the opaque data of the service");
                System.out.println("set service [name] dataSize [n] --> set the opaque data of the service to a string of size 'n'");

                System.out.println("set debug [true | false] --> sets the debug state of the client");
                System.out.println("show client events --> shows if client events are enabled or not");
                System.out.println("show debug --> shows the debug state of the client");
                System.out.println("show forwarder --> shows the current forwarder settings and status");
                System.out.println("show service [name] --> show detailed information about service [name]");
                System.out.println("show services --> show list of defined services");

                System.out.println("remove service [name] --> remove the service named [name]");
                System.out.println("remove services --> remove all services");

                System.out.println("help --> prints this message");
                System.out.println("exit --> exits program");

                System.out.println("!! --> repeat last command");
                System.out.println("history --> show listory of commands");
                System.out.println("!# --> execute the command from the '#' position in history");
                System.out.println("!command --> execute the last command that matches the 'command' string");

                System.out.println("NOTE: you can use shortened names for the command tokens such as hi for [hi]istory");

            }
            else if ("create".startsWith(command))
            {
                String value = st.nextToken();

                if ("service".startsWith(value))
                {
                    String name = st.nextToken();

                    value = st.nextToken();

                    // ANY is kept as its number here, and saveConfig writes it back as a
                    // number, which parses again on reload.
                    int serviceID = Service.ANY_SERVICE_ID;

                    // ANY is matched in any case; any other token must parse as an int, or the
                    // command stops before a service is made.
                    if (!"ANY".equalsIgnoreCase(value))
                        serviceID = Integer.parseInt(value);

                    int subServiceID = Service.ANY_SUBSERVICE_ID;

                    value = st.nextToken();

                    if (!"ANY".equalsIgnoreCase(value))
                        subServiceID = Integer.parseInt(value);


                    // Needs a client, so create fails until a forwarder is set. On reload the
                    // random instance is replaced by the saved instance line, which saveConfig
                    // writes after this create line.
                    Service service = _client.createService();

                    service.generateRandomServiceInstance();

                    service.setServiceID(serviceID);

                    service.setSubServiceID(subServiceID);

                    // Reusing a name replaces the map entry under that name.
                    _services.put(name, service);

                    saveConfig();
                }
                else
                {
                    badCommand(commandLine);
                }
            }
            else if ("clear".startsWith(command))
            {
                String value = st.nextToken();

                // Any prefix of history works here, e.g. 'cl h' empties the list.
                if ("history".startsWith(value))
                {
                    _history.remove(commandLine);

                    _history.clear();
                }
                else
                {
                    badCommand(commandLine);
                }
            }
            else if ("history".startsWith(command))
            {
                // The history command is taken out first, so the listing leaves it out and the
                // printed indexes are the ones !n will use next.
                _history.remove(commandLine);

                System.out.println("=======HISTORY========");

                for (int i = 0; i < _history.size(); i++)
                {
                    System.out.println(i + " " + _history.get(i));
                }
            }
            else if ("exit".startsWith(command))
            {
                System.out.print("Shutting Down ...");

                // Client.shutdown is static and runs before System.exit ends the JVM; main also
                // feeds exit in at end of input.
                Client.shutdown();

                System.out.println("Done.");

                System.exit(0);
            }
            else if ("publish".startsWith(command))
            {
                String value = st.nextToken();

                Service service = _services.get(value);

                if (service != null)
                {
                    // Registering before publish means the state changes that publish causes are
                    // reported; serviceStateChanged removes the listener once the service reaches
                    // unPublished.
                    service.addServiceStateChangeListener(this);

                    service.publish();
                }
                else
                {
                    System.out.println("Can't find service {" + value + "}");
                    _history.removeLastOccurrence(commandLine);
                }
            }
            else if ("unpublish".startsWith(command))
            {
                String value = st.nextToken();

                Service service = _services.get(value);

                if (service != null)
                {
                    // The listener added at publish stays until the unPublished state is reported
                    // back.
                    service.unPublish();
                }
                else
                {
                    System.out.println("Can't find service {" + value + "}");
                    _history.removeLastOccurrence(commandLine);
                }
            }
            else if ("subscribe".startsWith(command))
            {
                String value = st.nextToken();

                Service service = _services.get(value);

                if (service != null)
                {
                    // Subscribe registers both listeners, and serviceStateChanged removes both
                    // when the unSubscribed state arrives.
                    service.addSubscriptionMatchListener(this);

                    service.addServiceStateChangeListener(this);

                    service.subscribe();
                }
                else
                {
                    System.out.println("Can't find service {" + value + "}");
                    _history.removeLastOccurrence(commandLine);
                }
            }
            else if ("unsubscribe".startsWith(command))
            {
                String value = st.nextToken();

                Service service = _services.get(value);

                if (service != null)
                {
                    service.unSubscribe();
                }
                else
                {
                    System.out.println("Can't find service {" + value + "}");

                    _history.removeLastOccurrence(commandLine);
                }
            }
            else if ("set".startsWith(command))
            {
                String value = st.nextToken();

                if ("debug".startsWith(value))
                {
                    value = st.nextToken();

                    // parseBoolean gives true only for 'true' in any case, so any other token,
                    // e.g. 'yes', turns debug off.
                    boolean state = Boolean.parseBoolean(value);

                    Client.setDebug(state);

                    saveConfig();
                }
                else
                {
                    if ("forwarder".startsWith(value))
                    {
                        // Exactly five tokens follow, so the password and label cannot contain
                        // spaces. A missing token throws before the client is touched.
                        String ipAddress = st.nextToken();

                        int port = Integer.parseInt(st.nextToken());

                        String userName = st.nextToken();

                        String password = st.nextToken();

                        String clientLabel = st.nextToken();

                        // With an existing client, everything is torn down and rebuilt by
                        // replaying the saved file after a 10 second pause; the file is first
                        // saved with the forwarder typed here, so the replay connects to it.
                        if (_client != null)
                        {
                            Client.shutdown();

                            // The new client is built before saving because saveConfig takes the
                            // forwarder line from _client's configuration; the services are still
                            // in the map, so they are saved too.
                            _client = Client.getInstance(ipAddress, port, userName, password, clientLabel);

                            saveConfig();

                            // Clearing _client makes the replayed set forwarder line take the else
                            // branch below. The replay then creates the client once rather than
                            // shutting down and reloading again.
                            _client = null;

                            // The services are already in the file from the save above; emptying
                            // the map lets the replay recreate each one on the new client.
                            _services.clear();

                            System.out.println("Disconnecting from forwarder ...\n\n");

                            System.out.flush();

                            Thread.sleep(1000 * 10);

                            System.out.println("Reconnecting to forwarder ...\n\n");

                            System.out.flush();

                            // loadingConfig is true inside this call, so the replayed commands
                            // save nothing; the save after this block then writes the rebuilt
                            // state.
                            loadConfig();
                        }
                        else
                        {
                            _client = Client.getInstance(ipAddress, port, userName, password, clientLabel);
                        }

                        // For a first forwarder this is the only save, and after a rebuild it
                        // rewrites the file from the replayed state. While a replay is running it
                        // does nothing.
                        saveConfig();
                    }
                    else
                    {
                        if ("client".startsWith(value))
                        {
                            value = st.nextToken();

                            if ("events".startsWith(value))
                            {
                                value = st.nextToken();

                                setClientEventsEnabled(Boolean.parseBoolean(value));
                            }
                            else
                            {
                                badCommand(commandLine);
                            }
                        }
                        else
                        {
                            if ("service".startsWith(value))
                            {
                                value = st.nextToken();

                                // The service is looked up before the field name is read, so an
                                // unknown service name is reported as such even if the rest of the
                                // line is malformed.
                                Service service = _services.get(value);

                                if (service != null)
                                {
                                    value = st.nextToken();

                                    if ("protocol".startsWith(value))
                                    {
                                        value = st.nextToken();

                                        // Matched as a case-sensitive prefix, so 'U' or 'UDP'
                                        // works, while 'udp' fails both checks and becomes an
                                        // unknown command.
                                        if ("UDP".startsWith(value))
                                        {
                                            service.setTransportProtocol(TransportProtocol.UDP);

                                            saveConfig();
                                        }
                                        else
                                        {
                                            if ("TCP".startsWith(value))
                                            {
                                                service.setTransportProtocol(TransportProtocol.TCP);

                                                saveConfig();
                                            }
                                            else
                                            {
                                                badCommand(commandLine);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if ("address".startsWith(value))
                                        {
                                            // getByName accepts a literal address or a host name,
                                            // which may need a name lookup. saveConfig writes the
                                            // numeric form back, so a reload looks nothing up. The
                                            // array holds 4 bytes for IPv4 and 16 for IPv6.
                                            byte[] ia = InetAddress.getByName(st.nextToken()).getAddress();

                                            int port = Integer.parseInt(st.nextToken());

                                            service.setTransportAddress(new Address(ia, port));

                                            saveConfig();
                                        }
                                        else
                                        {
                                            if ("data".startsWith(value))
                                            {
                                                StringBuilder buff = new StringBuilder();

                                                // The remaining tokens are rejoined with single
                                                // spaces, so runs of spaces collapse, e.g. 'data a
                                                // b' stores 'a b'. With no text after data the
                                                // builder is empty, substring(1) throws and the data
                                                // stays as it was.
                                                while (st.hasMoreTokens())
                                                {
                                                    buff.append(" ").append(st.nextToken());
                                                }

                                                // getBytes uses the platform default charset, and
                                                // saveConfig decodes with the same default through
                                                // new String.
                                                service.setServiceData(buff.substring(1).getBytes());

                                                saveConfig();
                                            }
                                            else
                                            {
                                                if ("dataSize".startsWith(value))
                                                {
                                                    StringBuilder buff = new StringBuilder();

                                                    value = st.nextToken();

                                                    int len = Integer.parseInt(value);

                                                    char letter = 'a';

                                                    // Fills with a to z, starting over after z, e.g. 28
                                                    // gives the alphabet followed by 'ab'. Zero or a
                                                    // negative number gives empty data, which saveConfig
                                                    // writes back as dataSize 0.
                                                    for (int i = 0; i < len; i++)
                                                    {
                                                        buff.append(letter);

                                                        letter++;

                                                        if (letter > 'z')
                                                        {
                                                            letter = 'a';
                                                        }
                                                    }

                                                    service.setServiceData(buff.toString().getBytes());

                                                    saveConfig();
                                                }
                                                else
                                                {
                                                    if ("instance".startsWith(value))
                                                    {
                                                        // Tokens are read into instance1 first.
                                                        int instance4 = Service.ANY_INSTANCE_ID, instance3 = Service.ANY_INSTANCE_ID, instance2 = Service.ANY_INSTANCE_ID, instance1 = Service.ANY_INSTANCE_ID;

                                                        // All four tokens must be present and valid, because
                                                        // the service changes only after every one parses; a
                                                        // short or bad line leaves the old instance.
                                                        value = st.nextToken();

                                                        if (!"any".equalsIgnoreCase(value))
                                                        {
                                                            instance1 = Integer.parseInt(value);
                                                        }

                                                        value = st.nextToken();

                                                        if (!"any".equalsIgnoreCase(value))
                                                        {
                                                            instance2 = Integer.parseInt(value);
                                                        }

                                                        value = st.nextToken();

                                                        if (!"any".equalsIgnoreCase(value))
                                                        {
                                                            instance3 = Integer.parseInt(value);
                                                        }

                                                        value = st.nextToken();
                                                        if (!"any".equalsIgnoreCase(value))
                                                        {
                                                            instance4 = Integer.parseInt(value);
                                                        }

                                                        service.setServiceInstance(instance1, instance2, instance3, instance4);

                                                        saveConfig();
                                                    }
                                                    else
                                                    {
                                                        badCommand(commandLine);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    System.out.println("Can't find service {" + value + "}");
                                    _history.removeLastOccurrence(commandLine);
                                }
                            }
                            else
                            {
                                badCommand(commandLine);
                            }
                        }
                    }
                }
            }
            else if ("show".startsWith(command))
            {
                String value = st.nextToken();

                if ("debug".startsWith(value))
                {
                    System.out.println("Client debug is set to {" + Client.isDebug() + "}");
                }
                else
                {
                    if ("client".startsWith(value))
                    {
                        value = st.nextToken();

                        if ("events".startsWith(value))
                        {
                            if (_listenToClientEvents)
                                System.out.println("Listenering to client events");
                            else
                                System.out.println("Ignoring client events");
                        }
                        else
                        {
                            badCommand(commandLine);
                        }
                    }
                    else
                    {
                        if ("forwarder".startsWith(value))
                        {
                            if (_client != null)
                            {
                                ClientConfiguration config = _client.getConfiguration();

                                System.out.println("Fowarder:\n" +
                                        "\taddress: {" + config.forwarder + "}\n" +
                                        "\tport: {" + config.forwarderPort + "}\n" +
                                        "\tuserName: {" + config.userName + "}\n" +
                                        "\tpassword: {" + config.password + "}\n" +
                                        "\tclient Label: {" + config.clientLabel + "}\n" +
                                        "\tstatus: " + _client.getState()
                                );
                            }
                            else
                            {
                                System.out.println("No forwarder is defined.  Use 'set forwarder' command to define one.");
                            }
                        }
                        else
                        {
                            if ("services".startsWith(value))
                            {
                                // Both 'show service x' and 'show services' land here because
                                // 'service' is a prefix of services; a following name selects the
                                // detailed view.
                                if (st.hasMoreTokens())
                                {
                                    value = st.nextToken();

                                    Service service = _services.get(value);

                                    if (service == null)
                                    {
                                        System.out.println("Service named {" + value + "} not found.");
                                        _history.removeLastOccurrence(commandLine);
                                    }
                                    else
                                    {
                                        System.out.println("Service {" + value + "}\n======================");
                                        System.out.println(service);
                                    }
                                }
                                else
                                {
                                    if (_services.size() > 0)
                                    {
                                        System.out.println(_services.size() + " Services\n=======================");
                                    }
                                    else
                                    {
                                        System.out.println("No services are defined.");
                                    }

                                    for (String name : _services.keySet())
                                    {
                                        Service service = _services.get(name);

                                        System.out.println("\t" + name + " " + service.getState());
                                    }
                                }
                            }
                            else
                            {
                                badCommand(commandLine);
                            }
                        }
                    }
                }
            }
            else if ("remove".startsWith(command))
            {
                String value = st.nextToken();

                // 'remove service x' also lands here, since 'service' is a prefix of services.
                // Without a name, every service is destroyed.
                if ("services".startsWith(value))
                {
                    if (st.hasMoreTokens())
                    {
                        value = st.nextToken();

                        Service service = _services.get(value);

                        if (service != null)
                        {
                            // Destroys the service on the client before dropping the map entry;
                            // the file is then rewritten without it.
                            _client.destroyService(service);

                            _services.remove(value);

                            saveConfig();
                        }
                        else
                        {
                            System.out.println("Service named {" + value + "} not found.");
                            _history.removeLastOccurrence(commandLine);
                        }
                    }
                    else
                    {
                        for (Service service : _services.values())
                        {
                            _client.destroyService(service);
                        }

                        _services.clear();

                        saveConfig();
                    }
                }
                else
                {
                    badCommand(commandLine);
                }
            }
            else
            {
                badCommand(commandLine);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Set only while loadConfig replays the file. Each replayed command calls saveConfig, and
     * opening FileOutputStream on the same file truncates it, which would lose the lines not yet
     * read. The flag makes those saves do nothing.
     */
    private boolean loadingConfig = false;

    /**
     * Writes the state as shell commands that processCommand can replay in order. Debug comes
     * first, then the forwarder that create service needs, then client events, then each service
     * as a create line followed by its set lines. The instance line comes last so it overrides the
     * random instance that create makes on reload.
     */
    public void saveConfig()
    {
        if (!loadingConfig)
        {
            try
            {
                // The stream is opened before the permissions call because that call needs the
                // file to exist; opening it creates the file or truncates it.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(CONFIG_FILE_NAME)));

                // Only the owner may read or write the file; nothing is written before this.
                Files.setPosixFilePermissions(Paths.get(CONFIG_FILE_NAME), PosixFilePermissions.fromString("rw-------"));

                writer.write("set debug " + Client.isDebug() + "\n");

                if (_client != null)
                {
                    ClientConfiguration config = _client.getConfiguration();

                    // The password is stored in clear text as one token, in a file only its owner
                    // can read; values containing spaces would split into extra tokens on reload.
                    writer.write("set forwarder " + config.forwarder + " " + config.forwarderPort + " " + config.userName + " " + config.password + " " + config.clientLabel + "\n");
                }

                // Client events are only written when enabled, and after the forwarder line, so
                // replay gives the listener to the client that line creates.
                if (_listenToClientEvents)
                    writer.write("set client events true\n");

                for (String name : _services.keySet())
                {
                    Service service = _services.get(name);

                    // IDs are written as plain numbers, ANY values included, so create parses them
                    // back without the ANY keyword.
                    writer.write("create service " + name + " " + service.getServiceID() + " " + service.getSubServiceID() + "\n");

                    TransportProtocol protocol = service.getTransportProtocol();

                    // Protocol, address and data are optional, and each line is written only when
                    // that value is set.
                    if (protocol != null)
                    {
                        writer.write("set service " + name + " protocol " + protocol + "\n");
                    }

                    Address address = service.getTransportAddress();

                    if (address != null)
                    {
                        writer.write("set service " + name + " address " + address.getInetAddress().getHostAddress() + " " + address.getPort() + "\n");
                    }

                    byte[] data = service.getServiceData();

                    if (data != null)
                    {
                        // Empty data is written as dataSize 0 because a data line with no text
                        // would fail on replay.
                        writer.write("set service " + name + (data.length > 0 ? " data " + new String(data) : " dataSize 0") + "\n");
                    }

                    int[] instance = service.getServiceInstance();

                    // All four instance numbers are written as ints, ANY values included, and the
                    // instance branch parses them back.
                    writer.write("set service " + name + " instance " + instance[0] + " " + instance[1] + " " + instance[2] + " " + instance[3] + "\n");
                }

                writer.close();

                System.out.println("Configuration saved to {" + CONFIG_FILE_NAME + "}");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public final void loadConfig()
    {
        // Every non-empty line runs through processCommand just as if typed, echoed after the file
        // name.
        loadingConfig = true;

        try
        {
            // A missing file, as on a first run, ends in the empty catch below and leaves the
            // shell with no client and no services.
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(CONFIG_FILE_NAME)));

            String commandLine;

            while ((commandLine = in.readLine()) != null)
            {
                if (commandLine.length() != 0)
                {
                    System.out.println(CONFIG_FILE_NAME + " -> " + commandLine);

                    // Replayed lines are also added to the static history.
                    processCommand(commandLine);
                }
            }

            in.close();
        }
        catch (FileNotFoundException ex)
        {

        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();
        }

        // Reset after the try so later commands save again even after a read error; processCommand
        // catches its own exceptions.
        loadingConfig = false;
    }

    private static Shell _shell;

    /**
     * Reads commands without end; the shell stops only through the exit command, which calls
     * System.exit.
     */
    public static void main(String[] args)
    {
        _shell = new Shell();

        String commandLine;

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        while (true)
        {
            try
            {
                System.out.print("Shell > ");

                commandLine = in.readLine();

                // readLine returns null at end of input, which ends the shell as exit does.
                if (commandLine == null)
                    commandLine = "exit";

                // Empty lines are skipped here because processCommand needs at least one token.
                if (commandLine.length() > 0)
                {
                    _shell.processCommand(commandLine);
                }
            }
            catch (Exception ex)
            {
                // Only reading the line can throw here, since processCommand catches its own
                // exceptions; the loop then prompts again.
                Logger.getLogger(Shell.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Called for state changes of services this shell published or subscribed. Reaching
     * unPublished or unSubscribed removes the listeners that publish or subscribe added, so later
     * changes are no longer printed.
     */
    @Override
    public void serviceStateChanged(Service service, Service.State state)
    {
        System.out.println("Service Changed->\n" + service.toString());

        if (state == Service.State.unPublished)
            service.removeServiceStateChangeListener();

        if (state == Service.State.unSubscribed)
        {
            service.removeServiceStateChangeListener();
            service.removeSubscriptionMatchListener();
        }
    }

    @Override
    public void serviceFound(Service subscription, Service match)
    {
        System.out.println("Subscription Filter Matched ->\n" + match.toString());
    }

    @Override
    public void serviceLost(Service subscription, Service match)
    {
        System.out.println("Subscription Filter Lost ->\n" + match.toString());
    }

    @Override
    public void clientStateChanged(Client client, Client.State state)
    {
        System.out.println(client.toString() + "\nChanged state to {" + state + "}");
    }

}
