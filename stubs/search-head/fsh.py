# Search-head stand-in: the FshInfo (federated datasets and providers) the search process sends for `| from federated:<dataset>`.
"""Datasets and providers come from the command line:
--fsh-provider NAME=HOST:PORT (a serve stand-in), --fsh-dataset NAME=PROVIDER:SEARCH, --fsh-account USER:PASSWORD."""


def add_options(p):
    p.add_argument('--fsh-provider', action='append', default=[], metavar='NAME=HOST:PORT',
                   help='a federated provider (remote search head), repeat per provider')
    p.add_argument('--fsh-dataset', action='append', default=[], metavar='NAME=PROVIDER:SEARCH',
                   help='a federated dataset: its provider and the search it stands for')
    p.add_argument('--fsh-account', default='admin:changeme', metavar='USER:PASSWORD',
                   help='service account on the providers')


def federated_froms(node, found):
    """Gives each `from federated:<name>` node its dataset (the parser keeps unknown commands' text as args)."""
    if node.get('command') == 'from' and 'dataset' not in node:
        node['dataset'] = node.pop('args', '').strip()
    if node.get('command') == 'from' and node['dataset'].startswith('federated:'):
        found.append(node['dataset'].split(':', 1)[1])
    for s in node.get('sources', []):
        federated_froms(s, found)
    return found


def add_info(o, srch):
    """Adds FshInfo to the DFS_NEW_SRCH request when its tree reads federated datasets."""
    used = federated_froms(srch['dfsjob']['sources'][0], [])
    if not used:
        return
    user, password = o.fsh_account.split(':', 1)
    datasets, providers = [], {}
    for spec in o.fsh_dataset:
        name, rest = spec.split('=', 1)
        provider, search = rest.split(':', 1)
        if name in used:
            datasets.append({'dataset': name, 'search': search, 'federated.provider': provider})
    missing = set(used) - {d['dataset'] for d in datasets}
    if missing:
        raise ValueError('no --fsh-dataset for: %s' % ', '.join(sorted(missing)))
    for spec in o.fsh_provider:
        name, addr = spec.split('=', 1)
        host, port = addr.rsplit(':', 1)
        providers[name] = {'ip': host, 'splunk.port': int(port), 'federated.provider': name,
                           'splunk.serviceAccount': user, 'password': password}
    needed = {d['federated.provider'] for d in datasets}
    if needed - set(providers):
        raise ValueError('no --fsh-provider for: %s' % ', '.join(sorted(needed - set(providers))))
    srch['FshInfo'] = {'fshServiceAccountInfo': {'datasets': datasets,
                                                 'providers': [providers[p] for p in sorted(needed)]}}
